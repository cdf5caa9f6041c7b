/*
 * Groups a CPU description, a GPU list that starts empty, a GPU count and RAM size.
 */
package lorlatia.commons.utils.hardware

class HardwareInfo {
    CpuInfo cpu
    List<GpuInfo> gpus = []
    Integer gpuCount
    Long ram
}
