package com.raltatia.datacollection.configurations;

/**
 * The metaId of the loaded configuration beside that of a downloaded one.
 */
class RemoteConfigurationMetaIdComparator {
    final int oldMetaId;
    final int newMetaId;

    /**
     * Holds the two ids only. This class compares nothing itself.
     */
    RemoteConfigurationMetaIdComparator(int oldMetaId, int newMetaId) {
        this.oldMetaId = oldMetaId;
        this.newMetaId = newMetaId;
    }
}
