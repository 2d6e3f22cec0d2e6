package testscan;

/**
 * This class represents a set of programming languages. It includes 'KOTLIN', 'JAVA' and 'SWIFT' as
 * possible language options.
 */
public enum ProgrammingLanguage {
    KOTLIN,
    JAVA,
    SWIFT;
}
