package com.melrizo.player.util;

import java.io.DataOutputStream;
import java.io.InputStream;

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
                    process = new ProcessBuilder(shell).redirectErrorStream(true).start();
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
            // The output is read to its end, so a full pipe can't hold the shell before it exits.
            InputStream out = process.getInputStream();
            byte[] buffer = new byte[1024];
            while (out.read(buffer) != -1) {
                // discarded
            }
            return process.waitFor();
        } catch (Exception e) {
            return -1;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
