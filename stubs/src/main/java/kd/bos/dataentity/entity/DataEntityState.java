// Stand-in for the platform's row state: whether the row came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private volatile boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
