/*
 * The rules of a new backup: every broken rule of every field is collected and thrown together.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Both checks run on one validator: the first validate sees only a valid field, and the second
 * sees that field plus two that were added after it.
 */
public class FormValidatorTest {

    @Test
    public void everyBrokenRuleIsThrownTogether() throws Exception {
        FormValidator validator = new FormValidator();
        validator.add("name", "name", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.COMMON_CHARS);
        // The name value passes both of its rules, so this call returns without throwing.
        validator.validate();
        validator.add(null, "from", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.PATH);
        validator.add("", "to", FormValidator.VALIDATOR.NOT_EMPTY);
        try {
            validator.validate();
            fail();
        } catch (MultiFormException ex) {
            // A null from breaks both of its rules, so it gives two messages. The list follows the
            // order the fields were added and, within a field, the order its rules were given.
            assertEquals(List.of("from should not be empty", "from is not a valid path", "to should not be empty"),
                    ex.getExceptions().stream().map(Exception::getMessage).collect(Collectors.toList()));
        }
    }
}
