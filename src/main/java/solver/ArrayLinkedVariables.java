/*
 * Sparse row of (variable id, coefficient) pairs, stored as a singly linked list threaded through
 * parallel arrays: variableIds, values and nextIndices, with head as the first slot and -1 as the
 * end. New entries are inserted after the last entry with a smaller id, so the chain keeps
 * ascending id order. Each insertion or removal updates the variable's usageCount and its
 * membership in the owner row through addToRow/removeFromRow. Freed slots are marked -1 and
 * reused, tail/full track where the next free slot is looked for, and the arrays double when none
 * is free. Every traversal also stops after size entries.
 */
package solver;

import java.util.Arrays;

public  class ArrayLinkedVariables implements SolverRow.VariableRow {
    /**
     * Starting array length, doubled each time the arrays grow.
     */
    private int capacity = 8;

    /**
     * Cleared when its variable is removed from this row.
     */
    private SolverVariable candidate = null;
    private int[] variableIds = new int[capacity];
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the first entry, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * Slot used to find the next free one. Once full is set, it points to the slot most recently
     * freed by a removal.
     */
    private int tail = -1;
    private boolean full = false;
    int size = 0;
    /**
     * Coefficients with magnitude under 0.001 are treated as zero.
     */
    private static float EPSILON = 0.001f;
    /**
     * Row passed to addToRow/removeFromRow whenever a variable joins or leaves this row.
     */
    private final SolverRow owner;
    /**
     * Resolves stored ids to variables through pool.variables.
     */
    protected final VariablePool pool;

    ArrayLinkedVariables(SolverRow owner, VariablePool pool) {
        this.owner = owner;
        this.pool = pool;
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * Walks the chain from head, counting positions; an index at or past size returns null.
     */
    @Override
    public SolverVariable getVariable(int index) {
        int count = 0;
        int self = head;
        while (self != -1 && count < size) {
            if (count == index) {
                return pool.variables[variableIds[self]];
            }
            self = nextIndices[self];
            count++;
        }
        return null;
    }

    @Override
    public void negate() {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
           values[current] *= -1;
            current = nextIndices[current];
            count++;
        }

    }


    /**
     * Detaches every variable from the owner row and resets the chain. Array contents are left in
     * place, and the next insertion restarts at slot 0.
     */
    @Override
    public final void clear() {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            SolverVariable v = pool.variables[variableIds[current]];
            if(v!=null)
                v.removeFromRow(owner);
            current = nextIndices[current];
            count++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public float getValueAt(int index) {
        int count = 0;
        int self = head;
        while (self != -1 && count < size) {
            if (count == index) {
                return values[self];
            }
            self = nextIndices[self];
            count++;
        }
        return 0;
    }

    /**
     * Adds value to the variable's coefficient, or inserts a new entry. For example, an existing
     * 2.0 plus -1.9995 leaves 0.0005, which is inside EPSILON, so it becomes 0 and the entry is
     * unlinked.
     */
    @Override
    public void addVariable(SolverVariable variable, float value, boolean removeFromDefinition) {
        if(value > -EPSILON && value < EPSILON)
            return;
        // Empty row: the entry goes into slot 0 and becomes both head and the end of the chain.
        if(head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int count = 0;
        int previous = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                float newValue = values[current] + value;
                if (newValue > -EPSILON && newValue < EPSILON) {
                    newValue = 0.0F;
                }
                values[current] = newValue;

                if (newValue == 0.0F) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }

                    if (removeFromDefinition) {
                        variable.removeFromRow(owner);
                    }
                    if (full) {
                        tail = current;
                    }
                    variable.usageCount--;
                    size--;
                }
                return;
            }

            // Remembers the last entry with a smaller id, which becomes the insertion point below.
            if (variableIds[current] < variable.id) {
                previous = current;
            }

            current = nextIndices[current];
            count++;
        }
        // pick a free slot for the new entry, growing the arrays when none is left
        int i = tail;
        // When full, tail names a freed slot; if that slot still holds an id, it is not free and
        // the search moves to the scan or to growth.
        if (full) {
            if (variableIds[tail] != -1)
                i = variableIds.length;
        } else
            i = tail + 1;

        // Fewer entries than slots means a freed slot exists, so the arrays are scanned for a -1
        // id.
        if(i >= variableIds.length && size < variableIds.length) {

            for(int pos = 0; pos < variableIds.length; pos++) {
                if (variableIds[pos] == -1) {
                    i = pos;
                    break;
                }
            }
        }

        // Growth example: with 8 slots all used, capacity becomes 16, the entry goes to slot 8,
        // and tail becomes 8 after the increment below. The new int slots are zero-filled, not -1,
        // so they are reached through tail rather than through the scan.
        if(i >= variableIds.length) {
            i = variableIds.length;
            capacity*=2;
            full = false;
            tail = i - 1;

            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }


            variableIds[i] = variable.id;
            values[i] = value;
            // Links the new slot after the insertion point, or makes it the new head when no
            // smaller id exists.
            if(previous != -1) {
                nextIndices[i] = nextIndices[previous];
                nextIndices[previous] = i;
            }else {
                nextIndices[i] = head;
                head = i;
            }
               variable.usageCount++;
            variable.addToRow(owner);
            size++;
            if (!full)
                tail++;
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
    }

    /**
     * Returns the variable's coefficient, or 0 when the variable is absent.
     */
    @Override
    public final float getValueFor(SolverVariable solverVariable) {
        int count = 0;
        int self = head;

        while (self != -1 && count < size) {
            if (variableIds[self] == solverVariable.id) {
                return values[self];
            }
            self = nextIndices[self];
            count++;
        }

        return 0;
    }


    @Override
    public boolean hasVariable(SolverVariable v) {
        int count = 0;
        int self = head;
        if(self == -1) return false;
        while (self != -1 && count < size) {
            if (variableIds[self] == v.id) {
                return true;
            }
            self = nextIndices[self];
            count++;
        }
        return false;
    }

    /**
     * Substitutes the definition of row.variable. If this row holds 3·x and row defines x with the
     * term 2·y, x is removed and 6·y is added. It returns the removed coefficient, 3.
     */
    @Override
    public float updateFromRow(SolverRow row, boolean doCreation) {
        float value = getValueFor(row.variable);
        removeVariable(row.variable, doCreation);
        SolverRow.VariableRow rowVariables = row.variables;
        int count = rowVariables.getSize();
        for (int i = 0; i < count; i++) {
            SolverVariable v = rowVariables.getVariable(i);
            float f = rowVariables.getValueFor(v);
            addVariable(v, value * f, doCreation);
        }
        return value;
    }

    /**
     * Overwrites rather than adds. Only an exact 0 removes the entry; unlike addVariable, small
     * nonzero values are stored.
     */
    @Override
    public final void setValue(SolverVariable variable, float value) {
        if (value == 0) {
            removeVariable(variable, true);
            return;
        }
        if(head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageCount++;
            variable.addToRow(owner);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;

        int previous = -1;
        int count = 0;
        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                 values[current] = value;
                 return;
            }

            if (variableIds[current] < variable.id) {
                previous = current;
            }

            current = nextIndices[current];
            count++;
        }

        int i = tail;
        if (full) {
            if (variableIds[tail] != -1)
                i = variableIds.length;
        } else
            i = tail + 1;

        if(i >= variableIds.length && size < variableIds.length) {

            for(int pos = 0; pos < variableIds.length; pos++) {
                if (variableIds[pos] == -1) {
                    i = pos;
                    break;
                }
            }
        }

        if(i >= variableIds.length) {
            i = variableIds.length;
            capacity*=2;
            full = false;
            tail = i - 1;

            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }


        variableIds[i] = variable.id;
        values[i] = value;
        if(previous != -1) {
            nextIndices[i] = nextIndices[previous];
            nextIndices[previous] = i;
        }else {
            nextIndices[i] = head;
            head = i;
        }
        variable.usageCount++;
        variable.addToRow(owner);
        size++;
        if (!full)
            tail++;
        // Reaching one entry per slot also marks the arrays full.
        if(size >= variableIds.length)
            full = true;
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Unlinks the entry, marks its slot -1 for reuse and returns its old coefficient, or 0 when
     * the variable is absent.
     */
    @Override
    public final float removeVariable(SolverVariable variable, boolean removeFromDefinition) {
        if(candidate == variable)
            candidate = null;
        if (head == -1) {
            return 0;
        }
        int current = head;
        int count = 0;
        int previous = -1;
        int next = -1;

        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }

                if (removeFromDefinition) {
                    variable.removeFromRow(owner);
                }
                variable.usageCount--;
                size--;
                variableIds[current] = -1;
                // While full, the freed slot becomes tail so the next insertion reuses it before
                // any growth.
                if (full) {
                    tail = current;
                }
                return values[current];
            }

            next = nextIndices[current];

            previous = current;
            current = next;
            count++;
        }
        return 0;
    }

    @Override
    public void divideBy(float amount) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            values[current] /= amount;
            current = nextIndices[current];
            count++;
        }
    }

    /**
     * Renders each entry as " -> value : variable" in chain order.
     */
    @Override
    public String toString() {
        String str = "";
        int current = head;
        int count = 0;

        while (current != -1 && count < size) {
            str += " -> ";
            str += values[current] + " : ";
            str += pool.variables[variableIds[current]];
            current = nextIndices[current];
            count++;
        }
        return str;
    }
}
