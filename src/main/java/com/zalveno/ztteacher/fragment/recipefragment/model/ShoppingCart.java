/*
 * Tracks cart contents as a map from CartItem to quantity, plus a running unit count and price
 * total. Adding takes one unit from the item's own stock and fails when none is left. Removing
 * puts one unit back and fails when the item has no entry.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存购物车数据
 */
public class ShoppingCart {
    // 购物车中总共的商品数量
    private int count = 0;
    // 购物车中商品的总金额
    private double total = 0.0;

    // 存放每类商品 CartItem 项
    private Map<CartItem, Integer> items =
            new HashMap<CartItem, Integer>();

    // 返回商品总数量
    public int getCount() { return count; }

    // 返回总金额
    public double getTotal() { return total; }

    /**
     * Returns the live map, so changes made by callers affect the cart.
     */
    public Map<CartItem, Integer> getItems(){ return items; }

    // 库存不足时不添加，返回是否添加成功
    public boolean addItem(CartItem item){
        boolean canAdd = false;
        int itemCount;
        // With stock 2, two adds succeed (map value 2, total 2 × price, stock 0), and a third
        // returns false without changing anything.
        if(item.getStock() > 0){
            item.setStock(item.getStock() - 1);
            itemCount = 0;
            if(items.containsKey(item)){
                itemCount = items.get(item);
            }
            // Pre-increment, so a first add stores 1.
            items.put(item, ++ itemCount);
            Log.e("TAG", "addShoppingSingle: " +items.get(item));
            total += item.getPrice();
            ++count;
            canAdd = true;
        }
        return canAdd;
    }

    public boolean removeItem(CartItem item){
        int itemCount;
        boolean canRemove = false;
        // 如果购物车中含有该键值对
        if(items.containsKey(item)){
            itemCount = items.get(item);
        }
        else{
            itemCount = 0;
        }
        if(itemCount <= 0){
            canRemove = false;
        }
        else{
            itemCount --;
            item.setStock(item.getStock() + 1);
            items.put(item, itemCount);
            if(itemCount == 0){
                // An item brought to zero loses its entry, so getKindCount drops by one.
                items.remove(item);
            }
            total -= item.getPrice();
            -- count;
            canRemove = true;
        }
        return canRemove;
    }

    public int getKindCount(){
        return items.size();
    }

    public void clear(){
        // Item stock is not restored here.
        count = 0;
        total = 0.0;
        items.clear();
    }
}
