/*
 * Per-server settings: a repository list and full and interactive quality integers, plus a close
 * method.
 */
package com.jalnetia.resmd.model;

public interface ServerPreferences {

    void close();

    RepositoryList getRepositoryList();

    void setRepositoryList(RepositoryList value);

    int getFullQuality();

    void setFullQuality(int value);

    int getInteractiveQuality();

    void setInteractiveQuality(int interactiveQuality);
}
