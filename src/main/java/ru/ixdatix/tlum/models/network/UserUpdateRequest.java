/*
 * Updates the user's profile with a multipart POST to /user that carries the text fields, the
 * subscription flags and, optionally, an avatar. The avatar is not sent from its source path.
 * Instead, getBody decodes it at a reduced size, turns it upright by its EXIF orientation, writes
 * it as a JPEG to one fixed temporary path and attaches that file. Both onSuccess and onFailure
 * delete the file, so it exists only from building the body until the reply arrives. The reply is
 * read only for its error code.
 */
package ru.ixdatix.tlum.models.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserUpdateCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.Constants;

public class UserUpdateRequest implements HttpRequest {

    /**
     * When false, no email part is added to the form.
     */
    private boolean mIsUpdateEmail;
    private User mUser;
    private String mImgPath;
    private HttpUserUpdateCallback mHttpUserUpdateCallback;

    public UserUpdateRequest(boolean isUpdateEmail, User user, String imgPath, HttpUserUpdateCallback httpUserUpdateCallback) {
        mIsUpdateEmail = isUpdateEmail;
        mUser = user;
        // A null image path is stored as an empty string, so getBody can test its length without a
        // null check; empty means no avatar.
        if (imgPath != null) {
            mImgPath = imgPath;
        } else {
            mImgPath = "";
        }
        mHttpUserUpdateCallback = httpUserUpdateCallback;
    }

    @Override
    public String getUrl() {
        return "/user";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {

        // Subscription flags are sent as 1 or 0 under bracketed keys: push on and email off give
        // subscriptions[push]=1 and subscriptions[email]=0.
        final MultipartBuilder multipartBuilder = new MultipartBuilder().
                type(MultipartBuilder.FORM).
                addFormDataPart("first_name", mUser.getFirstName()).
                addFormDataPart("last_name", mUser.getLastName()).
                addFormDataPart("phone", mUser.getPhone()).
                addFormDataPart("subscriptions[push]", String.valueOf(mUser.getSubscription().isPush() ? 1 : 0)).
                addFormDataPart("subscriptions[email]", String.valueOf(mUser.getSubscription().isEmail() ? 1 : 0)).
                addFormDataPart("subscriptions[calendar]", String.valueOf(mUser.getSubscription().isCalendar() ? 1 : 0));

        if (mIsUpdateEmail) {
            multipartBuilder.addFormDataPart("email", mUser.getEmail());
        }

        // An empty birthday string leaves the birthday part out.
        if (mUser.getBirthday().length() > 0) {
            multipartBuilder.addFormDataPart("birthday", mUser.getBirthday());
        }

        // Unlike the optional fields, city_id is always sent: a positive id as it is, and anything
        // else as 0.
        if (mUser.getCity().getId() > 0) {
            multipartBuilder.addFormDataPart("city_id", String.valueOf(mUser.getCity().getId()));
        } else {
            multipartBuilder.addFormDataPart("city_id", String.valueOf(0));
        }

        // Gender is sent, as given, only when it equals male or female ignoring case.
        if (mUser.getGender().compareToIgnoreCase("male") == 0
                || mUser.getGender().compareToIgnoreCase("female") == 0) {
            multipartBuilder.addFormDataPart("gender", mUser.getGender());
        }

        // The temporary file is written here, while the body is built, and it is deleted later in
        // onSuccess or onFailure.
        if (mImgPath.length() > 0) {

            // Создаем временный файл
            buildTempAvatarProfileFile(mImgPath);

            // Добавляем временный файл
            File fileImg = new File(Constants.AVATAR_PROFILE_TEMP_FILE_PATH);
            // An image that could not be decoded leaves no temp file, and then no avatar part.
            if (fileImg.exists()) {
                // The part takes its filename from the temp file and its type image/jpeg, matching
                // the JPEG written there. OkHttp reads the file when the body is written out, so
                // the file must still exist at that point.
                multipartBuilder.addFormDataPart("avatar", fileImg.getName(), RequestBody.create(MediaType.parse("image/jpeg"), fileImg));
            }
        }

        return multipartBuilder.build();
    }

    @Override
    public boolean isCached() {
        return false;
    }

    /**
     * The temp file is deleted before parsing, so every outcome, including a parse failure,
     * removes it.
     */
    @Override
    public void onSuccess(String jsonStr) {

        // Удаляем временный файл
        deleteTempAvatarFile();

        Error error;

        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpUserUpdateCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpUserUpdateCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onUserUpdateOk
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpUserUpdateCallback.onUserUpdateOk();
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpUserUpdateCallback.onServerError(error);
        }
    }

    /**
     * The temp file is also removed on failure, so a failed upload does not leave it behind.
     */
    @Override
    public void onFailure(int errorCode) {

        // Удаляем временный файл
        deleteTempAvatarFile();

        mHttpUserUpdateCallback.onFailure(errorCode);
    }

    /**
     * Decodes the image at srcPath at reduced size, rotates it upright and writes it at full JPEG
     * quality to AVATAR_PROFILE_TEMP_FILE_PATH. If decoding fails, any file already at that path
     * is deleted instead.
     */
    private void buildTempAvatarProfileFile(String srcPath) {

        // If the EXIF data cannot be read, the image is treated as upright.
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(srcPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


        //Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        //Just decode bounds,на данном этапе в bitmap-e будет размер и тип изображения
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // pixels, so the size is known before memory is spent on the image.
        BitmapFactory.decodeFile(srcPath, options);

        //сохраняя пропорции между шириной и высотой.
        Boolean scaleByHeight = false;
        // The longer side sets the scale ratio, and a square image uses its height.
        if (options.outHeight >= options.outWidth) {
            scaleByHeight = true;
        }

        // Images no larger in pixel count than a square with AVATAR_PROFILE_WIDTH sides are
        // decoded at full size. Larger ones have a longer side above that width, so the ratio
        // below is at least 1 and its logarithm is never taken of zero.
        if (options.outHeight * options.outWidth > Constants.AVATAR_PROFILE_WIDTH * Constants.AVATAR_PROFILE_WIDTH) {

            double sampleSizeHW = 0.0;
            if(scaleByHeight){
                //если извлеченный экземпляр изображения имеет немного больше размеров для того, что бы заполнить квадрат то нужно определить sampleSizeHW исходя из высоты
                sampleSizeHW = options.outHeight / Constants.AVATAR_PROFILE_WIDTH;
            }
            else{
                //если извлеченный экземпляр изображения имеет немного большую ширину чем высоту для того, что бы заполнить квадрат то нужно определить sampleSizeHW исходя из ширины
                sampleSizeHW = options.outWidth / Constants.AVATAR_PROFILE_WIDTH;
            }

            // inSampleSize becomes the largest power of two not above the ratio, so the decoded
            // longer side stays at least AVATAR_PROFILE_WIDTH. For a ratio of 5, log2(5) ≈ 2.32
            // floors to 2, which gives a sample size of 4.
            options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSizeHW) / Math.log(2)));
        }

        // This must be cleared, or the next decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        // A small scratch buffer for the decoder to use while reading.
        options.inTempStorage = new byte[512];

        //извлечение и сохранение во временную переменную
        Bitmap bmp = BitmapFactory.decodeFile(srcPath, options);

        // This yields null when the decode returned null, and that null drives the branch below.
        bmp = getRotatedBitmapImage(bmp, orientation);

        File fileTemp = new File(Constants.AVATAR_PROFILE_TEMP_FILE_PATH);
        // On a failed decode, the file left at the temp path by an earlier call is deleted, so
        // getBody's exists check attaches nothing stale.
        if (bmp != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileTemp);
                // FileOutputStream truncates the file, so an earlier avatar is overwritten, not
                // appended to.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not compressing succeeded.
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
            }
        } else {
            fileTemp.delete();
        }
    }

    /**
     * Returns srcBitmap turned by the angle that its EXIF orientation names, or null when the
     * source is null.
     */
    private Bitmap getRotatedBitmapImage(Bitmap srcBitmap, int orientation) {

        Bitmap bitmap = null;

        if(srcBitmap!=null) {
            int w = srcBitmap.getWidth();
            int h = srcBitmap.getHeight();

            int rotation = 0;
            // Only the three pure rotations are handled. Mirrored and all other orientation values
            // give 0 degrees, so such images are sent unturned.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default: rotation = 0;
                    break;
            }

            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotation);

            // The whole bitmap is drawn through the matrix. For 90 or 270 degrees the width and
            // height swap, so a 400x300 source becomes 300x400.
            bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, rotationMatrix, false);
        }

        return bitmap;
    }

    /**
     * Returns false when no file existed, for example when no avatar was attached; the callers
     * ignore the result.
     */
    private boolean deleteTempAvatarFile() {
        return new File(Constants.AVATAR_PROFILE_TEMP_FILE_PATH).delete();
    }
}
