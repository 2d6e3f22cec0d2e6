package testscan;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * This class represents a set of programming languages. It includes 'KOTLIN', 'JAVA' and 'SWIFT' as
 * possible language options.
 */
public enum ProgrammingLanguage {
    KOTLIN,
    JAVA,
    SWIFT;

    /**
     * Built once from values(), so the list keeps declaration order and avoids a fresh array per
     * access.
     */
    private static final EnumEntries<ProgrammingLanguage> entries = EnumEntriesKt.enumEntries(values());
}
