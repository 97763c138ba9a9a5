/*
 * Maps pairs of decoded and transcoded classes to their registered transcoder, and returns a
 * pass-through when both classes are equal.
 */
package transcode;

import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.util.MultiClassKey;

public class TranscoderRegistry {
    private static final MultiClassKey sharedKey = new MultiClassKey();
    private final Map<MultiClassKey, ResourceTranscoder<?, ?>> transcoders = new HashMap<>();

    public <Z, R> ResourceTranscoder<Z, R> getTranscoder(Class<Z> decodedClass, Class<R> transcodedClass) {
        if (decodedClass.equals(transcodedClass)) {
            return (ResourceTranscoder<Z, R>) (ResourceTranscoder) UnitTranscoder.get();
        }
        ResourceTranscoder<Z, R> result;
        // One static key is reused for lookups, so the lock must cover both setting and reading
        // it, and every registry shares that lock.
        MultiClassKey key = sharedKey;
        synchronized (key) {
            key.set(decodedClass, transcodedClass);
            result = (ResourceTranscoder<Z, R>) transcoders.get(key);
        }
        // An unregistered pair throws instead of returning null.
        if (result == null) {
            throw new IllegalArgumentException("No transcoder registered for " + decodedClass + " and " + transcodedClass);
        }
        return result;
    }

    public <Z, R> void register(Class<Z> decodedClass, Class<R> transcodedClass, ResourceTranscoder<Z, R> transcoder) {
        // Stores a new key because the shared lookup key gets mutated; registering the same pair
        // again replaces the earlier transcoder.
        transcoders.put(new MultiClassKey(decodedClass, transcodedClass), transcoder);
    }
}
