package com.yang.androidaar;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: plays Unity's part. Runs ExampleRun inside Robolectric with the calls file given as
 * the first argument.
 */
public class ExampleMain {
    public static void main(String[] args) {
        System.setProperty("calls", args.length > 0 ? args[0] : "examples/calls.txt");
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // Exit status is 1 on any failure, so a calling script can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
