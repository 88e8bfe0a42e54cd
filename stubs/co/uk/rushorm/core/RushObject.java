// Stand-in for Rush ORM (co.uk.rushorm) RushObject: an object saved as one row of its class's table.
package co.uk.rushorm.core;

public abstract class RushObject {
    long rushId;

    public void save() {
        RushCore.getInstance().save(this);
    }

    /** Saves on a worker thread, then calls callback there. */
    public void save(RushCallback callback) {
        RushCore.getInstance().async(this::save, callback);
    }

    public void delete() {
        RushCore.getInstance().delete(this);
    }

    /** Deletes on a worker thread, then calls callback there. */
    public void delete(RushCallback callback) {
        RushCore.getInstance().async(this::delete, callback);
    }
}
