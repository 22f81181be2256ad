/*
 * Resource kinds; the name is printed in ResourceIndexer's not-found message, as LOGIC.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    LOGIC
}
