package solver;

/**
 * A row of the solver: its own variable and the coefficients of the others.
 */
public class SolverRow {

    public SolverVariable variable;
    public final VariableRow variables;

    public SolverRow(VariablePool pool) {
        variables = new ArrayLinkedVariables(this, pool);
    }

    /** The coefficients of a row, one per variable. */
    public interface VariableRow {
        int getSize();

        SolverVariable getVariable(int index);

        float getValueAt(int index);

        float getValueFor(SolverVariable variable);

        boolean hasVariable(SolverVariable variable);

        void addVariable(SolverVariable variable, float value, boolean removeFromDefinition);

        void setValue(SolverVariable variable, float value);

        float removeVariable(SolverVariable variable, boolean removeFromDefinition);

        float updateFromRow(SolverRow row, boolean doCreation);

        void negate();

        void divideBy(float amount);

        void clear();
    }
}
