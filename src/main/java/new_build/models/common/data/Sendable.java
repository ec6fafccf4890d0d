/*
 * Marks network payloads; getType returns the implementing class, for example Message.class for a
 * Message.
 */
package new_build.models.common.data;

public interface Sendable {
    Class getType();
}
