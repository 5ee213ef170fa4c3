/*
 * Stores images on disk under the universal-image-loader DiskCache contract. The FileNameGenerator
 * maps each URI to a file name in the cache directory, or in the reserve directory when the cache
 * directory is missing and can't be created. Both save overloads write to a sibling ".tmp" file
 * and rename it onto the target only on success; on failure they delete the temporary file. An
 * interrupted or failed write therefore never stays under the final name. get only builds the path
 * and doesn't check that the file exists.
 */
package app.imagecache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseImageCache implements DiskCache {

  /**
   * 32 * 1024 = 32768 bytes, used for both the output buffer and the stream copy chunk.
   */
  protected static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb
  public static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.PNG;
  protected static final int DEFAULT_COMPRESS_QUALITY = 100;

  protected final File cacheDir;
  protected final File reserveDir;
  protected final FileNameGenerator fileNameGenerator;

  protected int bufferSize = DEFAULT_BUFFER_SIZE;
  protected Bitmap.CompressFormat compressFormat = BaseImageCache.DEFAULT_FORMAT;
  protected int quality = BaseImageCache.DEFAULT_COMPRESS_QUALITY;


  /**
   * reserveDir may be null; buildFile then keeps cacheDir even when that directory can't be
   * created.
   */
  public BaseImageCache(final File cacheDir, final File reserveDir, final FileNameGenerator fileNameGenerator) {
    if (cacheDir == null) {
      throw new IllegalArgumentException("cacheDir argument must be not null");
    }
    if (fileNameGenerator == null) {
      throw new IllegalArgumentException("fileNameGenerator argument must be not null");
    }

    this.cacheDir = cacheDir;
    this.reserveDir = reserveDir;
    this.fileNameGenerator = fileNameGenerator;
  }

  @Override
  public File get(final String imageUri) {
    // The returned File may not exist yet; buildFile can create the cache directory as a side
    // effect.
    final File image = this.buildFile(imageUri);
    return image;
  }

  @Override
  public boolean save(final String imageUri, final InputStream imageStream, final IoUtils.CopyListener listener) throws IOException {
    final File imageFile = this.buildFile(imageUri);
    // Writing next to the target keeps the later rename inside one directory.
    final File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
    boolean loaded = false;
    try {
      OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), this.bufferSize);
      try {
        // copyStream returns false when the listener stops the copy, so loaded stays false and the
        // partial file is deleted below.
        loaded = IoUtils.copyStream(imageStream, os, listener, this.bufferSize);
      } finally {
        IoUtils.closeSilently(os);
      }
    } finally {
      // This runs even if the copy throws, and a failed rename counts as a failure too.
      if (loaded && !tmpFile.renameTo(imageFile)) {
        loaded = false;
      }
      if (!loaded) {
        tmpFile.delete();
      }
    }
    return loaded;
  }

  @Override
  public boolean save(final String imageUri, final Bitmap bitmap) throws FileNotFoundException {
    final File imageFile = this.buildFile(imageUri);
    final File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
    // The stream is opened outside the try, so a FileNotFoundException leaves before the bitmap is
    // compressed or recycled.
    final OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), this.bufferSize);
    boolean saved = false;
    try {
      saved = bitmap.compress(this.compressFormat, this.quality, os);
    } finally {
      IoUtils.closeSilently(os);
      if (saved && !tmpFile.renameTo(imageFile)) {
        saved = false;
      }
      if (!saved) {
        tmpFile.delete();
      }
    }
    // The bitmap is recycled whether or not the save worked, so callers must not draw it after
    // save returns.
    bitmap.recycle();
    return saved;
  }

  protected File buildFile(final String imageUri) {
    final String fileName = this.fileNameGenerator.generate(imageUri);
    File dir = this.cacheDir;
    // Example: cacheDir is missing, mkdirs fails, and reserveDir exists, so the file goes into
    // reserveDir; if reserveDir is null or can't be made, the path still points into cacheDir.
    if (!this.cacheDir.exists() && !this.cacheDir.mkdirs()) {
      if (this.reserveDir != null && (this.reserveDir.exists() || this.reserveDir.mkdirs())) {
        dir = this.reserveDir;
      }
    }
    return new File(dir, fileName);
  }
}
