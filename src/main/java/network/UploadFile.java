package network;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer to the upload of one raw file: a file the server took is removed so that it is not sent
 * again; after a failure or a refusal it stays for the next try.
 */
public class UploadFile implements Callback {

    public final File file;

    public UploadFile(File file) {
        this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("UploadFile", "upload failed: " + file.getName(), e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            file.delete();
        } else {
            Log.e("UploadFile", "upload refused: " + file.getName() + " " + response.code());
        }
        response.close();
    }
}
