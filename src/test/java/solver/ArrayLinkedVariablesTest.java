/*
 * Unit tests for the variable row of SolverRow: adding and merging coefficients, dropping values
 * that come out near zero, keeping entries in the order the pool created the variables, keeping
 * each variable's usageCount and rows set in step with the row, substituting another row's
 * definition, growing past eight entries, and negate, divide and clear. JUnit builds a new
 * instance per test, so each test starts from an empty row and fresh x, y and z.
 */
package solver;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayLinkedVariablesTest {
    final VariablePool pool = new VariablePool();
    final SolverRow row = new SolverRow(pool);
    final SolverRow.VariableRow vars = row.variables;
    final SolverVariable x = pool.createVariable("x"), y = pool.createVariable("y"), z = pool.createVariable("z");

    @Test
    public void addMergesAndDropsSumsWithinTheEpsilon() {
        vars.addVariable(x, 2, true);
        vars.addVariable(x, 3, true);
        assertEquals(1, vars.getSize());
        assertEquals(5, vars.getValueFor(x), 0);
        // 0.0005 is inside the drop threshold, so y is never stored.
        vars.addVariable(y, 0.0005f, true);
        assertFalse(vars.hasVariable(y));
        // 5 + (-4.9995) = 0.0005, so x is removed and its usage and row link go with it.
        vars.addVariable(x, -4.9995f, true);
        assertFalse(vars.hasVariable(x));
        assertEquals(0, vars.getSize());
        assertEquals(0, x.usageCount);
        assertFalse(x.rows.contains(row));
    }

    @Test
    public void entriesStayInIdOrderAndArePositional() {
        // Added as z, x and then y, yet read back as x, y, z, the order the pool created them.
        vars.addVariable(z, 3, false);
        vars.addVariable(x, 1, false);
        vars.setValue(y, 2);
        assertSame(x, vars.getVariable(0));
        assertSame(y, vars.getVariable(1));
        assertSame(z, vars.getVariable(2));
        assertEquals(3, vars.getValueAt(2), 0);
        // A position past the last entry gives null and 0 rather than throwing.
        assertNull(vars.getVariable(3));
        assertEquals(0, vars.getValueAt(3), 0);
        assertEquals(" -> 1.0 : x -> 2.0 : y -> 3.0 : z", vars.toString());
    }

    @Test
    public void setAndRemoveKeepUsageAndRowsInStep() {
        vars.setValue(x, 4);
        // setValue replaces: 4 then 6 leaves 6, and usageCount stays 1.
        vars.setValue(x, 6);
        assertEquals(6, vars.getValueFor(x), 0);
        assertEquals(1, x.usageCount);
        assertTrue(x.rows.contains(row));
        vars.setValue(x, 0);
        assertFalse(vars.hasVariable(x));
        assertEquals(0, x.usageCount);
        assertFalse(x.rows.contains(row));

        vars.addVariable(y, 7, false);
        // Returns the removed value 7; with false the usage drops but the row stays in y.rows, and
        // removing an absent variable returns 0.
        assertEquals(7, vars.removeVariable(y, false), 0);
        assertEquals(0, y.usageCount);
        assertTrue(y.rows.contains(row));
        assertEquals(0, vars.removeVariable(y, true), 0);
    }

    @Test
    public void updateFromRowSubstitutesTheRowsVariable() {
        SolverVariable w = pool.createVariable("w");
        SolverRow definition = new SolverRow(pool);
        definition.variable = w;
        definition.variables.addVariable(y, 3, true);
        definition.variables.addVariable(z, -1, true);
        vars.addVariable(w, 2, true);
        vars.addVariable(y, 1, true);

        // Row is 2w + y and w = 3y - z, so 2(3y - z) + y = 7y - 2z; the call returns 2, the
        // coefficient w had.
        assertEquals(2, vars.updateFromRow(definition, true), 0);
        assertFalse(vars.hasVariable(w));
        assertFalse(w.rows.contains(row));
        assertEquals(7, vars.getValueFor(y), 0);
        assertEquals(-2, vars.getValueFor(z), 0);
    }

    @Test
    public void growsPastEightAndReusesAFreedSlot() {
        SolverVariable[] many = new SolverVariable[12];
        for (int i = 0; i < 8; i++) vars.addVariable(many[i] = pool.createVariable("v" + i), i + 1, true);
        // Removing v3 frees a slot that v8 takes, so size stays 8; three more give 11, and
        // positions still follow id order, so position 3 is v4 and position 10 is v11.
        vars.removeVariable(many[3], true);
        vars.addVariable(many[8] = pool.createVariable("v8"), 9, true);
        assertEquals(8, vars.getSize());
        for (int i = 9; i < 12; i++) vars.addVariable(many[i] = pool.createVariable("v" + i), i + 1, true);
        assertEquals(11, vars.getSize());
        for (int i = 0; i < 12; i++)
            assertEquals(i == 3 ? 0 : i + 1, vars.getValueFor(many[i]), 0);
        assertSame(many[4], vars.getVariable(3));
        assertSame(many[11], vars.getVariable(10));
    }

    @Test
    public void negateDivideAndClear() {
        vars.addVariable(x, 4, true);
        vars.addVariable(y, -2, true);
        vars.negate();
        // x: 4 → -4 → -2; y: -2 → 2 → 1.
        vars.divideBy(2);
        assertEquals(-2, vars.getValueFor(x), 0);
        assertEquals(1, vars.getValueFor(y), 0);
        vars.clear();
        assertEquals(0, vars.getSize());
        assertFalse(vars.hasVariable(x));
        assertFalse(x.rows.contains(row));
        // After clear the next entry starts again at position 0.
        vars.addVariable(z, 5, true);
        assertSame(z, vars.getVariable(0));
    }
}
