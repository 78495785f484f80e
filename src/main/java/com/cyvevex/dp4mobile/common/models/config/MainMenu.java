/*
 * Reads the menu items as a mixed list. Each JSON item's type value picks Application or
 * LoginApplication, so callers must cast, and a missing or unknown type makes the load fail.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.config.applications.Application;
import com.cyvevex.dp4mobile.common.models.config.applications.LoginApplication;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;

import java.util.List;

/**
 * The main menu: Application and LoginApplication items, told apart by their "type".
 */
@Getter
public class MainMenu
{
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = Application.class, name = "application"),
            @JsonSubTypes.Type(value = LoginApplication.class, name = "login")})
    private List<Object> items;
}
