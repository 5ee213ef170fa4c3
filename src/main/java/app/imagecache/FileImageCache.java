package app.imagecache;

import java.io.File;

/**
 * Concrete cache that adds nothing to the base file storage.
 */
public class FileImageCache extends BaseImageCache {

  public FileImageCache(final File cacheDir, final File reserveDir, final z3.a_2 fileNameGenerator) {
    super(cacheDir, reserveDir, fileNameGenerator);
  }
}
