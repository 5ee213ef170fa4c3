package com.lorlemex.loto.events.game;

/**
 * Сообщение о том, что начинается игра
 */
public class GameStart {}
