package com.melrizo.player.util;

import java.io.DataOutputStream;

/**
 * Runs shell commands, through su when the device has it.
 */
public class ShellRunner {

    /**
     * @return the exit code of the shell, or -1 when it could not run
     */
    public static int run(String[] commands) {
        Process process = null;
        try {
            try {
                process = Runtime.getRuntime().exec("su");
            } catch (Exception noRoot) {
                process = Runtime.getRuntime().exec("sh");
            }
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
