package solver;

import java.util.ArrayList;
import java.util.List;

/**
 * A solver variable: its id in the pool, how many rows use it, and those rows.
 */
public class SolverVariable {

    public final int id;
    public int usageCount = 0;
    final String name;
    final List<SolverRow> rows = new ArrayList<>();

    SolverVariable(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void addToRow(SolverRow row) {
        if (!rows.contains(row)) rows.add(row);
    }

    public void removeFromRow(SolverRow row) {
        rows.remove(row);
    }

    @Override
    public String toString() {
        return name;
    }
}
