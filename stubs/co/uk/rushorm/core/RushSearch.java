// Stand-in for Rush ORM (co.uk.rushorm) RushSearch: every stored object of a class, oldest first.
package co.uk.rushorm.core;

import java.util.List;

public class RushSearch {
    public <T extends RushObject> List<T> find(Class<T> type) {
        return RushCore.getInstance().load(type);
    }
}
