/*
 * Checks by reflection whether an object's own class declares a method with a given name and
 * parameter types. The method is described as JSON such as
 * {"func":"foo","typeArr":["int","string"]}. hasMethodSpec parses that text into a MethodSpec and
 * passes it to hasMethod, and a spec that can't be parsed counts as no match.
 */
package com.yang.androidaar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReflectUtil {
    /**
     * getDeclaredMethod sees only methods declared by the object's class itself, of any access,
     * not inherited ones. Any failure, including a null object, gives false.
     */
    public static boolean hasMethod(Object object, String funcName, Class[] paramTypes) {
        boolean hasMethod = false;
        try {
            object.getClass().getDeclaredMethod(funcName, paramTypes);
            hasMethod = true;
        }
        catch (Exception e){
            // ignore
        }

        return hasMethod;
    }

    public static boolean hasMethodSpec(Object object, String methodSpec){
        MethodSpec parsedSpec = parseMethodSpec(methodSpec);
        if(parsedSpec == null){
            return false;
        }

        return hasMethod(object, parsedSpec.funcName, parsedSpec.paramTypes);
    }

    /**
     * Returns null for null or empty text, malformed JSON, a missing func or typeArr, or an
     * unknown type name. For example, typeArr ["string","bool"] gives {String.class,
     * boolean.class}.
     */
    private static MethodSpec parseMethodSpec(String spec){
        if(spec == null || spec.isEmpty()) {
            return null;
        }

        try {
            MethodSpec methodSpec = new MethodSpec();

            JSONObject jspec = new JSONObject(spec);
            methodSpec.funcName = jspec.getString("func");
            JSONArray jtypes = jspec.getJSONArray("typeArr");
            List<Class> types = new ArrayList<>();
            // Only the names int, string and bool are mapped; any other name can't be checked, so
            // the spec is unusable and no method matches it.
            for (int i=0; i<jtypes.length(); i++) {
                String typeStr = jtypes.getString(i);
                Class paramType = null;
                if (typeStr.equals("int")) {
                    paramType = int.class;
                } else if (typeStr.equals("string")) {
                    paramType = String.class;
                } else if (typeStr.equals("bool")) {
                    paramType = boolean.class;
                } else {
                    return null;
                }

                types.add(paramType);
            }

            if(types.size() == 0){
                // Null here makes getDeclaredMethod look for a method with no parameters, as an
                // empty typeArr asks.
                methodSpec.paramTypes = null;
            }
            else{
                methodSpec.paramTypes = types.toArray(new Class[0]);
            }

            return methodSpec;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parsed form of a spec: the method name plus its parameter classes, where null paramTypes
     * means no parameters.
     */
    static class MethodSpec {
        public String funcName;
        public Class[] paramTypes;
    }
}
