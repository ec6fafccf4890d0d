package new_build.models.network_organisation;

import java.io.Serializable;

/**
 * A team chat group; two groups are the same group when their ids are equal.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    // ids handed out by getNextId stay above every id a group was created with
    private static int nextId = 1;

    // every registered user is a member of this group
    public static final Group DEFAULT_GROUP = new Group(0, "default");

    private int id;
    private String name;

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
        synchronized (Group.class) {
            // Keeps nextId above every id seen; after group 7 is created, getNextId returns 8 or
            // more.
            if (id >= nextId) nextId = id + 1;
        }
    }

    public static synchronized int getNextId() {
        // Static synchronized locks Group.class, the same lock the constructor uses, so no id is
        // handed out twice.
        return nextId++;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: two groups with the same id but different names are equal.
        return o instanceof Group && ((Group) o).id == id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
