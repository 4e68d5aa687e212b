package com.example.nsanor.rpicontrol;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;

/**
 * Runs one command on the Pi over SSH with the settings given to setParams.
 */
public class CommandRunner {
    private static final int TIMEOUT_MS = 5000;
    private static String host = null;
    private static String username = null;
    private static String password = null;
    private static String port = null;

    public static void setParams(String host, String username, String password, String port) {
        CommandRunner.host = host;
        CommandRunner.username = username;
        CommandRunner.password = password;
        CommandRunner.port = port;
    }

    /**
     * Returns what the command printed (standard output and error), or null when the Pi could not
     * be reached or refused the login.
     */
    public static String executeRemoteCommand(String command) {
        Session session = null;
        try {
            session = new JSch().getSession(username, host, Integer.parseInt(port));
            session.setPassword(password);
            // The Pi's host key is not known in advance.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT_MS);
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            channel.setCommand(command);
            channel.setOutputStream(output);
            channel.setErrStream(output);
            channel.connect(TIMEOUT_MS);
            while (!channel.isClosed()) {
                Thread.sleep(20);
            }
            channel.disconnect();
            return output.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
