/*
 * Uses the base request as it is: the device facts are posted to /banner with no extra fields.
 */
package renbefen.cloud.runnables;

/**
 * First load of a banner's data.
 */
public final class PostRequestDataLoader extends CancellablePostRequest {

    private PostRequestDataLoader(Builder builder) {
        super(builder);
    }

    @Override
    String getPath() {
        return "/banner";
    }

    /**
     * Its setters come from the shared builder, and build() passes the collected fields to the
     * private constructor.
     */
    public static final class Builder extends CancellablePostRequest.Builder<Builder> {
        @Override
        Builder self() {
            return this;
        }

        public PostRequestDataLoader build() {
            return new PostRequestDataLoader(this);
        }
    }
}
