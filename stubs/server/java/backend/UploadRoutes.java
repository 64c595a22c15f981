// Stand-in for the app's backend (test side): file uploads, kept in the state and served back under /Uploads/...
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Public/upload {file (multipart), private "1"/"0"} → plain text: the server-relative path of the stored file. */
public class UploadRoutes {

    public static void register() {
        BackendServer.route("Public/upload", req -> {
            Request.Upload file = req.files.get("file");
            if (file == null || file.bytes.length == 0) {
                return Response.text("error: no file");
            }
            String ext = "";
            int dot = file.fileName.lastIndexOf('.');
            if (dot >= 0) {
                ext = file.fileName.substring(dot).toLowerCase(Locale.ROOT);
            }
            String dir = "1".equals(req.param("private")) ? "/Uploads/private/" : "/Uploads/";
            String path = dir + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                    + State.get().randomHex(8) + ext;
            State.get().putUpload(path, file.bytes);
            return Response.text(path);
        });
    }
}
