package com.lorlemex.events.ui;

/**
 * Таблица для отслеживания состояния протокола и игры.
 */
public enum ProtocolState {

    // Нет списка серверов
    NO_SERVERSLIST,
    // Соединение есть
    CONNECTED,
    // Соединение для протокола закрыто
    DISCONNECTED,
    // Соединение пропало
    NO_INET,
    // Соединение есть, пользователь подключен, можем играть
    READY
}
