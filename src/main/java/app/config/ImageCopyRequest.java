/*
 * Describes one image copy from a source file to a target file, with an enabled flag. It can be
 * built directly or through the nested builder, whose setters take path strings and return the
 * builder for chaining.
 */
package app.config;

import java.io.File;

public final class ImageCopyRequest
{
    public final File source;
    public final File target;
    public final boolean enabled;

    public ImageCopyRequest(final File inputSource, final File outputTarget, final boolean isEnabled)
    {
        this.source = inputSource;
        this.target = outputTarget;
        this.enabled = isEnabled;
    }

    /**
     * Fields start as null and false, so a builder that never had setEnabled called yields a
     * disabled request.
     */
    public static final class ImageCopyRequestBuilder
    {
        public File source;
        public File target;
        public boolean enabled;

        /**
         * Both paths must be set before build; enabled needs no check.
         */
        public ImageCopyRequest build()
        {
            if (source == null)
                throw new IllegalArgumentException("Empty source photo path argument");

            if (target == null)
                throw new IllegalArgumentException("Empty target photo path argument");

            return new ImageCopyRequest(source, target, enabled);
        }

        public ImageCopyRequestBuilder setEnabled(boolean enabled)
        {
            this.enabled = enabled;
            return this;
        }

        /**
         * new File throws NullPointerException for a null path, so a null path fails here rather
         * than at the checks in build.
         */
        public ImageCopyRequestBuilder setSource(String sourcePath)
        {
            this.source = new File(sourcePath);
            return this;
        }

        public ImageCopyRequestBuilder setTarget(String targetPath)
        {
            this.target = new File(targetPath);
            return this;
        }
    }
}
