package com.zenlelor.nusdk.core;

/**
 * An error reported to the NuListener: what went wrong (name, description), the particulars of
 * this occurrence (details) and the module it comes from (domain).
 */
public class NuError extends NuEvent {
    private final String name;
    private final String description;
    private final String details;
    private final String domain;

    public NuError(String name, String description, String details, String domain) {
        super(eEventType.Error);
        this.name = name;
        this.description = description;
        this.details = details;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public String getDomain() {
        return domain;
    }
}
