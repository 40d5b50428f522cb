/*
 * Runs a fixed command chosen from SuCheckCommand and collects its standard output line by line.
 * runCommand returns null if the process cannot be started; otherwise it returns the lines read
 * before end of stream or a read error.
 */
package com.fenvovo.authenticatorplus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class CommandRunner {

    public enum SuCheckCommand {
        /**
         * Looks up the su binary with which, so the output holds its path when one is found and is
         * typically empty otherwise.
         */
        check_su_binary(new String[] { "/system/xbin/which", "su" });

        String[] command;

        SuCheckCommand(String[] command) {
            this.command = command;
        }

    }

    /**
     * Reads until readLine returns null, which blocks until the child closes its output. A read
     * error stops the loop early, and the lines gathered so far are still returned.
     */
    public ArrayList<String> runCommand(SuCheckCommand command) {
        Process process;
        ArrayList<String> output = new ArrayList<>();
        try {
            process = Runtime.getRuntime().exec(command.command);
        } catch (Exception e) {
            return null;
        }
        new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        try {
            while ((line = stdout.readLine()) != null) {
                timber.log.Timber.d("--> Line received:  %s", line);
                output.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the child and closes its streams.
            process.destroy();
        }
        return output;
    }
}
