/*
 * Concrete BaseImageCache that adds nothing of its own: it passes the cache directory, reserve
 * directory and name generator straight to the base constructor.
 */
package app.imagecache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

public class FileImageCache extends BaseImageCache {

  public FileImageCache(final File cacheDir, final File reserveDir, final FileNameGenerator fileNameGenerator) {
    super(cacheDir, reserveDir, fileNameGenerator);
  }
}
