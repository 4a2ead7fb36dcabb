package com.nhncorp.mobilesec.litmus;

/**
 * A module rule of the config, as the cheat scans take them.
 */
public interface IModule {
}
