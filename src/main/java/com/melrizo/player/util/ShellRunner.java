package com.melrizo.player.util;

import java.io.DataOutputStream;

/**
 * Runs shell commands in the device's own shell (/system/bin), through su when the device has
 * it.
 */
public class ShellRunner {

    /**
     * @return the exit code of the shell, or -1 when it could not run
     */
    public static int run(String[] commands) {
        Process process = null;
        try {
            for (String shell : new String[]{"/system/xbin/su", "/system/bin/su", "/system/bin/sh"}) {
                try {
                    process = Runtime.getRuntime().exec(shell);
                    break;
                } catch (Exception notThere) {
                    // next one
                }
            }
            if (process == null) return -1;
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (String cmd : commands) {
                os.writeBytes(cmd + "\n");
            }
            os.writeBytes("exit\n");
            os.flush();
            return process.waitFor();
        } catch (Exception e) {
            return -1;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
