/*
 * Uploads and downloads images to and from an Alibaba Cloud OSS bucket and reports each outcome as
 * a JSON message through ReportUtil to a callback name the caller supplies. Each public call
 * parses its request JSON into an OssInfo and lazily builds one shared OSS client. That client
 * signs requests by posting to a remote signing URL. The call then starts an asynchronous put or
 * get, and its completion handler sends {succ, object, image_path} to the callback name currently
 * held in uploadCallback or downloadCallback. The client, token, uid and both callback names live
 * in the shared instance and persist between calls.
 */
package com.yang.androidaar.oss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.yang.androidaar.IOUtil;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.ReportUtil;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunOSSHelper {
	/**
	 * Lazily created by getInstance. The constructor stays public, so separate instances, each
	 * with its own client and state, can still be made.
	 */
	private static AliyunOSSHelper instance;
	/**
	 * Name passed to ReportUtil.sendMessage. It is read when a download finishes, so a download
	 * started later replaces the target of an earlier one still in flight.
	 */
	private String downloadCallback;
	private String uploadCallback;
	/**
	 * Set only by uploadImage and read at signing time, so download requests are signed with
	 * whatever an earlier upload left here, or null if none ran.
	 */
	private String token;
	private String uid;
	private final String TAG = "--- AliyunOSSHelper";
	/**
	 * Built once by initOssClient and then reused; the endpoint and signUrl of later requests are
	 * not applied to it.
	 */
	private OSS ossClient;

	public AliyunOSSHelper() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static AliyunOSSHelper getInstance() {
		if (instance == null) {
			instance = new AliyunOSSHelper();
		}
		return instance;
	}

	/**
	 * Builds {"succ","object","image_path"} and hands it to the stored upload callback. A JSON
	 * build failure is only logged, so in that case no result reaches the caller.
	 */
	private void sendUploadResult(boolean succ, String object, String image_path) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("succ", succ);
			jo.put("object", object);
			jo.put("image_path", image_path);
			ReportUtil.sendMessage(uploadCallback, jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "uploadImageCallback Json 数据构建失败：" + e.toString());
		}
	}

	/**
	 * Same payload as sendUploadResult, sent to the stored download callback name instead.
	 */
	private void sendDownloadResult(boolean succ, String object, String image_path) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("succ", succ);
			jo.put("object", object);
			jo.put("image_path", image_path);
			ReportUtil.sendMessage(downloadCallback, jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "downloadImageCallback Json 数据构建失败：" + e.toString());
		}
	}

	/**
	 * 初始化OSS
	 *
	 * @param activity
	 */
	private void initOssClient(final Activity activity, final OssInfo info) {
		// Only the first call builds the client, so its endpoint and the signing URL captured
		// below come from that call's OssInfo.
		if (ossClient == null) {
			// The SDK asks this provider to sign each request's content string, and the string is
			// sent to a remote endpoint instead of being signed locally.
			OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
				@Override
				public String signContent(String content) {
					// A new OkHttpClient is made for each signature, and the request runs
					// synchronously, blocking the calling thread until the server replies.
					OkHttpClient okHttpClient = new OkHttpClient();
					final String url = info.signUrl;
					LogUtil.logDebug(TAG, "sign url:" + url);
					JSONObject reqJson = new JSONObject();
					// Token and uid are read from the fields at signing time rather than captured,
					// so they reflect the most recent uploadImage call.
					try {
						reqJson.put("Content", content);
						reqJson.put("Token", token);
						reqJson.put("UID", uid);
					} catch (JSONException ex) {
						ex.printStackTrace();
						Log.e(TAG, "reqJson create err:" + ex.toString());
						return null;
					}
					// Posts {"Content","Token","UID"} as UTF-8 JSON to info.signUrl.
					RequestBody requestbody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), reqJson.toString());
					Request request = new Request.Builder()
							.url(url)
							.post(requestbody)
							.build();
                    Call call = okHttpClient.newCall(request);
                    try {
						// Expects a JSON body with a "SignStr" string. Any network, body or parse
						// failure ends in a null signature.
						String result = call.execute().body().string();
						try {
							JSONObject json = new JSONObject(result);
							return json.getString("SignStr");
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "json parse err:" + e.toString());
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};

			// Timeouts are in milliseconds, so 15 * 1000 is 15 seconds.
			ClientConfiguration conf = new ClientConfiguration();
			conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
			conf.setSocketTimeout(15 * 1000); // socket超时15秒
			conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
			conf.setMaxErrorRetry(2); // 失败后最大重试2次

			// Passes the application context, which lives as long as the process rather than the
			// calling activity.
			ossClient = new OSSClient(activity.getApplicationContext(), info.endpoint, credentialProvider, conf);
		}
	}


	/**
	 * 上传图片到阿里云oss<br>
	 * 上传结果通过 uploadImageCallback 回传至客户端
	 *
	 * @param jsonStr
	 */
	public void uploadImage(final Activity activity, String jsonStr, String uploadImageCallback) {
		// An invalid request JSON returns here before any callback is stored or sent, so the
		// caller gets no result at all.
		final OssInfo info = new OssInfo(jsonStr);
		if (!info.valid) {
			return;
		}
		// getString throws on a missing key. If "token" is absent, both fields keep their earlier
		// values; if only "uid" is absent, the new token is kept with the old uid. The upload
		// continues either way.
		try {
			JSONObject jo = new JSONObject(jsonStr);
			token = jo.getString("token");
			uid = jo.getString("uid");
		} catch (JSONException e) {
			Log.e("OssInfo", "UploadImg Json 数据解析失败");
		}
		// Stored before the file check so that the missing-file failure below is also reported.
		this.uploadCallback = uploadImageCallback;
		File file = new File(info.imagePath);
		// A missing local file is reported as a failure with the requested object key, without
		// contacting OSS.
		if (!file.exists()) {
			Log.e(TAG, "UploadImg 失败，图片地址不存在：" + info.imagePath);
			sendUploadResult(false, info.objectKey, info.imagePath);
			return;
		}
		LogUtil.logDebug(TAG, "要上传的图片地址：" + info.imagePath);
		// The client must exist here because asyncPutObject is called on it directly just below.
		initOssClient(activity, info);
		// 构造上传请求
		PutObjectRequest put = new PutObjectRequest(info.bucket, info.objectKey, info.imagePath);
		// Progress is only logged and is not reported to the callback.
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				LogUtil.logDebug("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
			}
		});

		// Runs asynchronously; the result is sent later from onSuccess or onFailure.
		ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				LogUtil.logDebug("PutObject", "UploadSuccess");

				LogUtil.logDebug("ETag", result.getETag());
				LogUtil.logDebug("RequestId", result.getRequestId());

				// The reported key comes from the completed request, which was built with
				// info.objectKey.
				sendUploadResult(true, request.getObjectKey(), info.imagePath);

			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
					Log.e(TAG, "客户端异常：" + clientExcepion.toString());
				}
				if (serviceException != null) {
					// 服务异常
					Log.e("ErrorCode", serviceException.getErrorCode());
					Log.e("RequestId", serviceException.getRequestId());
					Log.e("HostId", serviceException.getHostId());
					Log.e("RawMessage", serviceException.getRawMessage());
				}
				// Both exception kinds lead to the same failure report; their details go only to
				// the log.
				sendUploadResult(false, request.getObjectKey(), info.imagePath);
			}
		});
	}

	/**
	 * 下载图片<br>
	 * 下载结果通过 downloadImageCallback 回传至客户端
	 *
	 * @param jsonStr
	 */
	public void downloadImage(Activity activity, String jsonStr, final String downloadImageCallback) {
		// As with upload, invalid JSON returns here without any callback being sent.
		final OssInfo info = new OssInfo(jsonStr);
		if (!info.valid) {
			return;
		}
		// Download does not read token or uid, so signing uses the values an earlier upload
		// stored.
		this.downloadCallback = downloadImageCallback;
		initOssClient(activity, info);
		// 构造下载文件请求
		GetObjectRequest get = new GetObjectRequest(info.bucket, info.objectKey);
		// Asks the SDK to check the downloaded data against a CRC64 checksum.
		get.setCRC64(OSSRequest.CRC64Config.YES);
		get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
			@Override
			public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
				LogUtil.logDebug("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
			}
		});
		// 异步下载
		OSSLog.logDebug("asyncGetObject");

		ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
			@Override
			public void onSuccess(GetObjectRequest request, GetObjectResult result) {
				// 请求成功
				InputStream inputStream = result.getObjectContent();
				// decodeStream returns null for data that is not a decodable image. saveBitmap
				// then fails inside its try block and returns null, so a failure is sent below.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				IOUtil.closeQuietly(inputStream);
				// Re-encodes the image as PNG at info.imagePath whatever the object's original
				// format, creating any missing parent directories.
				String savedPath = ImageUtils.saveBitmap(info.imagePath, bitmap);
				if (savedPath != null) {
					LogUtil.logDebug(TAG, "下载阿里云图片成功，保存至本地：" + info.imagePath);
					sendDownloadResult(true, request.getObjectKey(), info.imagePath);
				} else {
					LogUtil.logDebug(TAG, "下载阿里云图片成功，但保存至本地失败，地址：" + info.imagePath);
					sendDownloadResult(false, request.getObjectKey(), info.imagePath);
				}
			}

			@Override
			public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				// 请求异常
				String reason = "";
				if (clientExcepion != null) {
					// 本地异常如网络异常等
					clientExcepion.printStackTrace();
					reason = clientExcepion.toString();
				}
				if (serviceException != null) {
					// 服务异常
					Log.e("ErrorCode", serviceException.getErrorCode());
					Log.e("RequestId", serviceException.getRequestId());
					Log.e("HostId", serviceException.getHostId());
					Log.e("RawMessage", serviceException.getRawMessage());
					reason = serviceException.toString();
				}
				Log.e(TAG, "下载阿里云图片失败：" + reason);
				// Reports a failure from this handler even when neither exception is set.
				sendDownloadResult(false, request.getObjectKey(), info.imagePath);
			}
		});
	}

	/**
	 * Parsed view of the request JSON, shared by upload and download; valid tells whether all five
	 * fields were read.
	 */
	public static class OssInfo {
		public String signUrl;
		public String endpoint;
		public String bucket;
		public String objectKey;
		public String imagePath;
		public boolean valid;

		/**
		 * Requires the keys imgPath, bucket, object, endpoint and signUrl. getString throws on the
		 * first missing one, leaving valid false and the later fields null. For example, JSON
		 * without "endpoint" leaves imagePath, bucket and objectKey set, but endpoint and signUrl
		 * null.
		 */
		public OssInfo(String jsonStr) {
			valid = false;
			try {
				JSONObject jo = new JSONObject(jsonStr);
				imagePath = jo.getString("imgPath");
				bucket = jo.getString("bucket");
				objectKey = jo.getString("object");
				endpoint = jo.getString("endpoint");
				signUrl = jo.getString("signUrl");
				valid = true;
			} catch (JSONException e) {
				Log.e("OssInfo", "UploadImg Json 数据解析失败");
			}
		}
	}
}
