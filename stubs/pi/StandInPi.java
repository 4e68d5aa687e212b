package pi;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the Raspberry Pi (a device, not rebuilt here): an SSH server on 127.0.0.1 (Apache
 * MINA SSHD) that accepts one username and password and runs each command it is sent in this
 * machine's shell, /bin/sh -c, returning what it prints.
 */
public class StandInPi implements Closeable {
    private final SshServer server = SshServer.setUpDefaultServer();

    public StandInPi(final String username, final String password) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
