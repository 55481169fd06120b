package http;

import java.util.regex.Pattern;

/**
 * Collecte les erreurs de validation de plusieurs champs et les lance ensemble
 * sous forme de {@link MultiFormException}.
 */
public class FormValidator
{
    private static final Pattern PATTERN_COMMON_CHARS = Pattern.compile("^.+$");
    private static final Pattern PATTERN_PATH = Pattern.compile("^.+$");

    public enum VALIDATOR {
        NOT_EMPTY,
        COMMON_CHARS,
        PATH
    }

    MultiFormException multiFormException = new MultiFormException();

    /**
     * Ajoute la chaine à valider, son nom et les conditions de validité (chaque condition sera testé)
     * @param value valeur du champ
     * @param name nom du champ
     * @param validators conditions à vérifier
     */
    public void add(String value,String name,VALIDATOR ... validators){
        for (VALIDATOR validator : validators) {
            try {
                switch (validator){
                    case NOT_EMPTY :validateNotEmpty(value,name);break;
                    case COMMON_CHARS : validateCommonChars(value,name);break;
                    case PATH : validatePath(value,name);
                }
            } catch (FormException ex) {
                multiFormException.addFormException(ex);
            }
        }
    }

    /**
     * Valide les elements ajouté
     * @throws MultiFormException Contient une {@link FormException FormException} par condition non respectée
     */
    public void validate() throws MultiFormException {
        if(!multiFormException.isEmpty())
            throw multiFormException;
        else
            return;
    }

    /**
     * Vérifie que le champs n'est ni nul ni vide.
     * @param value valeur du champ
     * @param fieldName Nom du champs
     * @throws FormException Retourne le nom du champs en question et le rule assossié.
     */
    private static void validateNotEmpty(String value, String fieldName) throws FormException {
        if (value == null || value.isEmpty())
            throw new FormException(fieldName+" should not be empty");
    }

    /**
     * Vérifie que les caractères utilisés correspondent au motif autorisé.
     * @param value valeur du champ
     * @param fieldName Nom du champs
     * @throws FormException Retourne le nom du champs en question et le rule assossié.
     */
    private static void validateCommonChars(String value, String fieldName) throws FormException {
        if (value == null || !PATTERN_COMMON_CHARS.matcher(value).matches())
            throw new FormException(fieldName+" contain unvalid characters");
    }

    private void validatePath(String value, String name) throws FormException {
            if (value == null || !PATTERN_PATH.matcher(value).matches())
                throw new FormException(name+" is not a valid path");
    }
}
