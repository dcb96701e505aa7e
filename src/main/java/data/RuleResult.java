package data;

/**
 * Outcome of a validation rule: whether the value is valid, the value the rule would accept
 * instead, and the error message of the rule that decided it.
 */
public final class RuleResult {
    public boolean valid;
    public Object correctedValue;
    public String error;
    public boolean completed;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Object getCorrectedValue() {
        return correctedValue;
    }

    public void setCorrectedValue(Object correctedValue) {
        this.correctedValue = correctedValue;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Marks the result of a combined rule as final, once all its conditions were evaluated.
     */
    public void complete() {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}
