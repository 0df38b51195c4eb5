/*
 * Declares the home page service as a plain interface, not an IService; each of its five methods
 * takes no argument and returns a list of LehuoGame.
 */
package org.jeecg.modules.lehuo.service;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGame;

/**
 * @Description: 	首页service
 *
 */
public interface ILehuoIndexService {


	public List<LehuoGame> listMyGames();

	public List<LehuoGame> listMyCreateGames();

	public List<LehuoGame> listMyScoreGames();

	public List<LehuoGame> listOngoingGames();

	public List<LehuoGame> listRecentOverGames();



}
