package hdi.edi.codecollector;

public interface CodeEntityResolver {

    // The name of what the code stands for, or null when unknown
    String resolve(String code);
}
