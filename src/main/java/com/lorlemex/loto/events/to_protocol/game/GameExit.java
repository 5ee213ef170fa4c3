package com.lorlemex.loto.events.to_protocol.game;

/**
 * Сообщение о том, что нужно выйти из игры.
 *
 * Отправляем протоколу, а он это всё как-то сам разгребает
 */
public class GameExit {}
