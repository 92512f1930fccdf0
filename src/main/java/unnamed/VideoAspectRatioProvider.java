/*
 * Remote video-content provider that answers aspect ratio, timing and controller queries from a
 * VideoAdapter, gated by settings flags. getAspectRatio tries sources in order: the adapter's own
 * ratio, the video controller, the drawable set through setDrawable, the adapter image's size,
 * then the image's drawable, returning 0 when none gives a value. Controller-based queries return
 * 0, false or null when the video-controller setting is off or no controller exists.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;

public final class VideoAspectRatioProvider extends RemoteVideoStub {

    public final VideoAdapter adapter;
    public ObjectWrapper drawable;

    public VideoAspectRatioProvider(VideoAdapter mmAdapter) {
        this.adapter = mmAdapter;
    }

    /**
     * Divides the wrapped drawable's intrinsic width by its height, or returns 0 if the wrapper or
     * drawable is null or either size is -1 (none); e.g. 1280x720 gives about 1.78.
     */
    public static float getDrawableAspectRatio(ObjectWrapper wrapper) {
        Drawable dr;
        if (wrapper == null) {
            return 0.0f;
        } else if ((dr = (Drawable) ObjectWrappers.unwrap(wrapper)) == null || dr.getIntrinsicWidth() == -1 || dr.getIntrinsicHeight() == -1) {
            return 0.0f;
        } else {
            return (float) dr.getIntrinsicWidth() / (float) dr.getIntrinsicHeight();
        }
    }

    @Override
    public void setDrawable(ObjectWrapper wrapper) {
        this.drawable = wrapper;
    }

    @Override
    public void setVideoChildCallback(VideoChildCallback callback) {
        // The callback is attached only when the setting is on and the controller is the internal
        // type; otherwise it is dropped.
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.VIDEO_CONTROLLER_ENABLED)) {
            return;
        }
        VideoController controller = this.adapter.getVideoController();
        if (controller instanceof VideoControllerInternal) {
            VideoControllerInternal controllerInternal = (VideoControllerInternal) controller;
            controllerInternal.setChildCallback(callback);
        }
    }

    @Override
    public float getAspectRatio() throws RemoteException {
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.ASPECT_RATIO_ENABLED))
            return 0.0f;

        // A non-zero adapter ratio wins outright.
        if (this.adapter.getAspectRatio() != 0.0f)
            return this.adapter.getAspectRatio();

        // Once a controller exists its answer is final, even if 0, and the drawable and image
        // fallbacks are skipped; a RemoteException also yields 0.
        if (this.adapter.getVideoController() != null) {
            float aspectRatio;
            try {
                aspectRatio = this.adapter.getVideoController().getAspectRatio();
            } catch (RemoteException e) {
                ClientLog.e("Remote exception getting video controller aspect ratio.", e);
                return 0.0f;
            }
            return aspectRatio;
        }

        if (this.drawable != null)
            return getDrawableAspectRatio(this.drawable);


        ImageInfo image = this.adapter.getImage();
        if (image != null) {
            float aspectRatio;
            // A -1 width or height means unknown size; e.g. 400x300 gives about 1.33, while a 0
            // ratio falls back to the image's drawable.
            if (image.getWidth() == -1 || image.getHeight() == -1)
                aspectRatio = 0.0f;
            else
                aspectRatio = (float) image.getWidth() / image.getHeight();
            if (aspectRatio == 0.0f)
                return getDrawableAspectRatio(image.getDrawable());
            else
                return aspectRatio;
        }

        return 0.0f;
    }

    @Override
    public float getCurrentTime() throws RemoteException {
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.VIDEO_CONTROLLER_ENABLED))
            return 0.0f;
        if (this.adapter.getVideoController() != null)
            return this.adapter.getVideoController().getCurrentTime();
        return 0.0f;
    }

    @Override
    public VideoController getVideoController() throws RemoteException {
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.VIDEO_CONTROLLER_ENABLED))
            return null;
        return this.adapter.getVideoController();
    }

    @Override
    public float getDuration() throws RemoteException {
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.VIDEO_CONTROLLER_ENABLED))
            return 0.0f;
        if (this.adapter.getVideoController() != null)
            return this.adapter.getVideoController().getDuration();
        return 0.0f;
    }

    @Override
    public ObjectWrapper getDrawableFromCache() throws RemoteException {
        // Prefers the drawable given to setDrawable over the adapter image's drawable; null when
        // neither exists.
        if (this.drawable != null)
            return this.drawable;
        ImageInfo image = this.adapter.getImage();
        if (image == null)
            return null;
        return image.getDrawable();
    }

    @Override
    public boolean hasVideoContent() throws RemoteException {
        // Video content means the setting is on and the adapter has a controller.
        if (!(Boolean) SettingsManager.getInstance().get(ConfigKeys.VIDEO_CONTROLLER_ENABLED))
            return false;
        return this.adapter.getVideoController() != null;
    }

}
