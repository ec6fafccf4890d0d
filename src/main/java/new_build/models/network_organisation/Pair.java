package new_build.models.network_organisation;

import java.io.Serializable;

import new_build.models.common.data.Sendable;

/**
 * Two values sent together, e.g. a user and the role to give it.
 */
public class Pair<A, B> implements Sendable, Serializable {
    private static final long serialVersionUID = 1L;

    private A a;
    private B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public Class getType() {
        // Returns the raw class, so the receiver cannot tell A and B from the type.
        return Pair.class;
    }
}
