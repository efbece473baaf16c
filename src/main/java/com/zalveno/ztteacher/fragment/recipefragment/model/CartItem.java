/*
 * Value holder for a cart line: name, unit price, remaining stock and chosen count, with stock
 * starting equal to count.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

/**
 * 保存购物车单项
 */
public class CartItem {
    // 商品的名字和单价
    private String name;
    private double price;
    // 商品库存
    private int stock;
    // 选择数量
    private int count;

    public CartItem(String name, double price, int count){
        this.name = name;
        this.price = price;
        this.count = count;
        this.stock = count;
    }

    public String getName() { return name; }
    public void setName(String name){ this.name = name; }
    public double getPrice() { return price; }
    public void setPrice(double price){ this.price = price; }
    public int getCount() {  return count; }
    public void setCount(int count){ this.count = count; }
    public int getStock(){ return stock; }
    public void setStock(int stock) {this.stock = stock; }

    @Override
    public int hashCode() {
        // The price is truncated, so 12.9 adds 12 to the name's hash; stock and count are left
        // out, so changing them keeps the hash.
        return name.hashCode() + (int)price;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check lets an instance match itself after its stock changes; a different
        // instance matches only if all four fields agree.
        if(obj == this)return true;
        if(obj instanceof CartItem){
            boolean result = name.equals(((CartItem) obj).name) &&
                    (price == ((CartItem) obj).price) &&
                    (count == ((CartItem) obj).count) &&
                    (stock == ((CartItem) obj).stock);
            return result;
        }
        else
            return false;
    }
}
