package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports the bytes written so far while it is sent.
 */
public class ProgressMultipartEntity extends MultipartEntity {
    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        super.writeTo(new FilterOutputStream(outStream) {
            private long transferred;

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                out.write(bytes, offset, length);
                transferred += length;
                listener.transferred(transferred);
            }

            @Override
            public void write(int oneByte) throws IOException {
                out.write(oneByte);
                listener.transferred(++transferred);
            }
        });
    }
}
