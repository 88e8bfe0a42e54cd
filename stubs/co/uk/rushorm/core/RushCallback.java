// Stand-in for Rush ORM (co.uk.rushorm) RushCallback: called on the worker thread once a save or delete is done.
package co.uk.rushorm.core;

public interface RushCallback {
    void complete();
}
