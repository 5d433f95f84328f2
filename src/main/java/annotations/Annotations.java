package annotations;

/**
 * Gives kotlin-reflect's empty annotation list a static name: Kotlin hides the companion field
 * that holds it.
 */
public final class Annotations {
    public static final kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations EMPTY =
            kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations.Companion.getEMPTY();

    private Annotations() {
    }
}
