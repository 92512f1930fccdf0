/*
 * Holds a single Processor, which is fixed at construction.
 */
package unnamed;

public final class ProcessorHolder
{
    public final Processor processor;
    
    public ProcessorHolder(final Processor processor) {
        this.processor = processor;
    }
}
