package com.zaldatix.cogtech.crl;

/**
 * A class to hold methods that implement naive Episode Logging in LTM:
 * We create new association operators for each situation:state transition pair
 */
class EpisodicMemory {
	// reference to the higher-level memory it uses
	private LongTermAgentMemory ltm;

	// ephemeral state parameters
	private long lastEpisodeId;
	/**
	 * Used as the owner name for association operators and as the prefix for new operator names.
	 */
	protected String currentEpisodeName;
	
	public EpisodicMemory(LongTermAgentMemory ltm, long startingEpisodeCount) {
		this.ltm = ltm;
		this.lastEpisodeId = startingEpisodeCount;
		// Every instance starts with an episode, so currentEpisodeName is never null after
		// construction.
		startNewEpisode();
	}
	
	/**
	 * Utility method to add a new "state->action->state" to LTM.
	 * No action is given, so the base string "delta" is used for the operator name.
	 * @param from
	 * @param to
	 */
	public void logTransition(ConditionConjunction from, ConditionConjunction to) {
		// push the representative association onto LTM 
		ltm.addAssociationOperator(
				currentEpisodeName, 
				from, 
				ltm.getNewOpName(currentEpisodeName, "delta"),
				to);
	}
	
	/**
	 * Method to generate a fresh episode ID for LTM logging
	 */
	public void startNewEpisode() {
		// The counter is pre-incremented, so starting at 0 produces EP-1 first and episode ids
		// carry on from startingEpisodeCount.
		this.currentEpisodeName = "EP-"+(++lastEpisodeId);
	}
}
