package unnamed;

import android.os.AsyncTask;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a message's file, plus a thumbnail for photo and video messages. On success it stores
 * the returned URLs and notifies. On failure it reports the error, deletes the local message and
 * emits a DELETE change.
 */
public final class FileUploadTask extends AsyncTask<Message, Integer, Map<String, Object>> {
    public int requestId;
    public StringeeClient client;
    public Message message;
    public HttpPost httpPost;
    public DefaultHttpClient httpClient;
    public long contentLength = 0;

    public FileUploadTask(StringeeClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final Map<String, Object> doInBackground(Message... params) {
        StatusListener basicListener = RequestState.listeners.get(requestId);

        // Seeded as a failure with r=100. This result is returned unchanged if nothing usable
        // comes back from the file upload.
        Map<String, Object> result = new HashMap<>();
        result.put("r", 100);
        result.put("message", "Failed to upload file");

        String fileResponse = null, thumbnailResponse = null;

        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(ServerConfig.getInstance().baseUrl + "/v1/file/upload?uploadType=multipart");

            httpPost.addHeader("X-STRINGEE-AUTH", client.accessToken);

            MultipartEntity entity = new ProgressMultipartEntity(
                    new ProgressMultipartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Percent is bytes sent * 100 / total, so 512 of 2048 bytes gives 25.
                            // Values above 100 are not forwarded.
                            if (basicListener != null && basicListener instanceof UploadListener) {
                                long totalSize = contentLength;
                                int progress = (int) ((num * 100) / totalSize);
                                if (progress <= 100) {
                                    ((UploadListener) basicListener).onProgress(progress);
                                }
                            }
                        }
                    }

            );

            File file = new File(message.getFilePath());
            entity.addPart("file", new FileBody(file));
            httpPost.setEntity(entity);

            // Read before execute, because the progress callback divides by it while the body is
            // being sent.
            contentLength = entity.getContentLength();

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            int httpCode = response.getStatusLine().getStatusCode();
            fileResponse = EntityUtils.toString(responseEntity);

            // A non-200 reply keeps the body's r but replaces its message with the HTTP status. A
            // non-JSON body leaves the seeded failure result.
            if (httpCode != HttpStatus.SC_OK) {
                JSONObject jsonFileResponse = new JSONObject(fileResponse);
                jsonFileResponse.put("message", "Error occurred! Http Status Code: " + httpCode);
                fileResponse = jsonFileResponse.toString();
            }

            Message.Type msgType = message.getType();
            // The thumbnail goes to the same endpoint without progress reports. Only a successful
            // reply adds thumbnail_url, and its failure never fails the message.
            if (msgType == Message.Type.VIDEO || msgType == Message.Type.PHOTO) {
                String thumbPath = message.getThumbnail();
                if (!StringUtils.isEmpty(thumbPath)) {
                    File thumbFile = new File(thumbPath);
                    MultipartEntity multipartEntity = new MultipartEntity();
                    multipartEntity.addPart("file", new FileBody(thumbFile));
                    httpPost.setEntity(multipartEntity);
                    response = httpClient.execute(httpPost);
                    responseEntity = response.getEntity();
                    httpCode = response.getStatusLine().getStatusCode();
                    thumbnailResponse = EntityUtils.toString(responseEntity);

                    if (httpCode != HttpStatus.SC_OK) {
                        JSONObject jsonBody = new JSONObject(thumbnailResponse);
                        jsonBody.put("message", "Error occurred! Http Status Code: " + httpCode);
                        thumbnailResponse = jsonBody.toString();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // The overall result code comes only from the file reply. r is written last, so a missing
        // filename or message key keeps r at 100.
        if (!StringUtils.isEmpty(fileResponse)) {
            try {
                JSONObject jsonObject = new JSONObject(fileResponse);
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    String fileUrl = jsonObject.getString("filename");
                    result.put("file_url", fileUrl);
                } else {
                    String message = jsonObject.getString("message");
                    result.put("message", message);
                }
                result.put("r", r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!StringUtils.isEmpty(thumbnailResponse)) {
            try {
                JSONObject jsonObject = new JSONObject(thumbnailResponse);
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    String fileUrl = jsonObject.getString("filename");
                    result.put("thumbnail_url", fileUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    @Override
    public final void onProgressUpdate(Integer... progress) {
    }

    @Override
    public final void onPostExecute(Map<String, Object> result) {
        // Always present, because doInBackground seeds r before any work.
        int r = (int) result.get("r");
        String message = (String) result.get("message");
        if (r == 0) {
            String fileUrl = (String) result.get("file_url");
            this.message.setFileUrl(fileUrl);
            if (result.containsKey("thumbnail_url")) {
                String thumbnailUrl = (String) result.get("thumbnail_url");
                this.message.setThumbnailUrl(thumbnailUrl);
            }

            MessageDatabase messageDatabase = MessageDatabase.getInstance(client.context);
            Message uploaded = this.message;
            String[] args = {uploaded.getFilePath(), uploaded.getThumbnail(), uploaded.getFileUrl(), uploaded.getLocalId(), uploaded.getClientId()};
            // Persists the local paths and the uploaded file URL on the row matching local id and
            // user.
            messageDatabase.writableDatabase.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                    args);
            MessageNotifier.notify(client, requestId, this.message);
        } else {
            StatusListener listener = RequestState.listeners.get(requestId);
            if (listener != null) {
                ErrorNotifier.notifyError(r, message, listener);
            }

            // A failed upload removes the pending message locally, and the DELETE change below
            // lets listeners drop it too.
            MessageDatabase.getInstance(client.context)
                    .deleteMessages(this.message.getConversationId(),
                    client.getUserId(),
                    new String[] {this.message.getLocalId()});

            ChangeEventListener changeListener = client.changeEventListener;
            if (changeListener != null) {
                changeListener.onChangeEvent(new StringeeChange(StringeeChange.Type.DELETE, this.message));
            }
        }
    }
}
