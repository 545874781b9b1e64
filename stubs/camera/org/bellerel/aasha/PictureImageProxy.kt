/*
 * STAND-IN for the camera device, which Robolectric lacks. CameraX is the real library, but with
 * no camera its takePicture ends in CaptureImageCallback.onError. A photo still reaches the app the
 * way the camera would hand it over: this ImageProxy wraps a picture (toBitmap returns it, with
 * rotation 0) and is passed to CaptureImageCallback.onCaptureSuccess. Compiled into the tests only.
 */
package org.bellerel.aasha

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData

/** An ImageProxy that wraps a picture, for capture without a camera device. */
class PictureImageProxy(private val bitmap: Bitmap) : ImageProxy {
    private var crop = Rect(0, 0, bitmap.width, bitmap.height)
    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
    override fun getFormat() = android.graphics.ImageFormat.JPEG
    override fun getHeight() = bitmap.height
    override fun getWidth() = bitmap.width
    /**
     * A JPEG ImageProxy from CameraX carries one plane with the image bytes. This one has none, so
     * only toBitmap yields the picture.
     */
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    override fun getImage(): Image? = null
    override fun toBitmap() = bitmap
    override fun getImageInfo() = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun getSensorToBufferTransformMatrix() = Matrix()
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
