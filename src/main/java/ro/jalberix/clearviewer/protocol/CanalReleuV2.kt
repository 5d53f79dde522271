package ro.jalberix.clearviewer.protocol

/** Identificarea origine/destinaţie a releurilor. */
enum class CanalReleuV2 { ReleuSpreInstanta, InstantaSpreReleu }
