package im.crisp.client.internal.model;

/**
 * Holder of the identity prompt's types.
 */
public final class Identity {

    private Identity() {
    }

    /**
     * The field the identity prompt currently asks for.
     */
    public static final class Field {

        private Field() {
        }

        public enum Type {
            UNDECIDED, EMAIL, PHONE
        }
    }
}
