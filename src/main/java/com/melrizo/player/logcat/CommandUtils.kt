package com.melrizo.player.logcat

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread

object CommandUtils {
    /**
     * Execute the command specified.
     *
     * @param cmd the command as a list of Strings
     * @param stdout if not null will be filled with the command output as strings
     * @param stderr if not null will be filled with the command error output as strings
     * @param redirectErrorStream if true combine error stream with output stream
     * @return the command exit status, or -1 if the command could not be run
     */

    fun runCmd(cmd: List<String>, stdout: MutableList<String>? = null, stderr: MutableList<String>? = null, redirectErrorStream: Boolean = false): Int {
        var process: Process? = null
        try {
            // When redirectErrorStream is true, error lines arrive in stdout and stderr stays
            // empty.
            val processBuilder = ProcessBuilder(cmd).redirectErrorStream(redirectErrorStream)

            process = processBuilder.start()
            val p = process
            // some command fill strerr and locks otherwise if not read
            val pErrorStream = p.errorStream
            val pInputStream = p.inputStream

            // Each stream is drained on its own thread so a child that fills one pipe cannot block
            // while waitFor waits on it.
            val stdoutReadThread = thread {
                try {
                    BufferedReader(InputStreamReader(pInputStream)).use { br ->
                        var line: String?
                        while ((br.readLine().also { line = it }) != null) {
                            // Lines are still read when the list is null, so the pipe keeps
                            // draining.
                            stdout?.let {it.add(line!!)}
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val stderrReadThread = thread {
                try {
                    BufferedReader(InputStreamReader(pErrorStream)).use { br ->
                        var line: String?
                        while ((br.readLine().also { line = it }) != null) {
                            stderr?.let {it.add(line!!)}
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val result = p.waitFor()

            // wait to get all the output
            try {
                // The join is capped at one second, so a reader still running may leave the lists
                // incomplete and add to them after return.
                stderrReadThread.join(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            try {
                stdoutReadThread.join(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This runs on every path, after a normal exit too.
            process?.destroy()
        }
        return -1
    }
}
