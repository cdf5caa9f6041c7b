/*
 * Holds a processor's model, architecture, core counts and top clock frequency as plain
 * properties.
 */
package lorlatia.commons.utils.hardware

class CpuInfo {
    String model
    String architecture
    Integer physicalCores
    Integer logicalCores
    Long maxFreqHz
}
