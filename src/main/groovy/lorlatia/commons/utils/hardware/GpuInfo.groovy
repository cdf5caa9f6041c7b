/*
 * Holds one graphics adapter's index, model, vendor, memory size and core count as plain
 * properties.
 */
package lorlatia.commons.utils.hardware

class GpuInfo {
    Integer index
    String model
    String vendor
    Long vram
    Integer cores
}
