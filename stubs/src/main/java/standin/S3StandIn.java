// Stand-in for the S3 object store: the served S3 server io.findify s3mock (in memory), which
// answers on every interface; clients address it path-style at http://127.0.0.1:PORT.
package standin;

import io.findify.s3mock.S3Mock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class S3StandIn {

    private S3StandIn() {
    }

    /** Starts the S3 server on the port and creates the bucket; stop it with shutdown(). */
    public static S3Mock start(int port, String bucket) throws IOException {
        // Objects vanish when it stops, unlike S3, which keeps them.
        S3Mock s3 = new S3Mock.Builder().withPort(port).withInMemoryBackend().build();
        s3.start();
        HttpURLConnection create = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + bucket).openConnection();
        create.setRequestMethod("PUT");
        create.setDoOutput(true);
        create.getOutputStream().close();
        if (create.getResponseCode() != 200) {
            throw new IOException("Can not create bucket " + bucket + ": HTTP " + create.getResponseCode());
        }
        return s3;
    }
}
