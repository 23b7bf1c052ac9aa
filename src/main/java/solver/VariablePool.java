/*
 * Creates SolverVariable objects with consecutive ids from 0 and stores each one at the array
 * index equal to its id.
 */
package solver;

import java.util.Arrays;

/**
 * Creates the variables and holds them by id.
 */
public class VariablePool {

    SolverVariable[] variables = new SolverVariable[8];
    private int count = 0;

    public SolverVariable createVariable(String name) {
        // On the ninth creation count equals the length 8, so the array doubles to 16.
        if (count == variables.length) variables = Arrays.copyOf(variables, count * 2);
        SolverVariable variable = new SolverVariable(count, name);
        variables[count++] = variable;
        return variable;
    }
}
