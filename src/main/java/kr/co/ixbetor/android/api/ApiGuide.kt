/*
 * A list of ApiGuideItem whose overrides all pass straight to ArrayList, so it behaves exactly
 * like a plain list.
 */
package kr.co.ixbetor.android.api

class ApiGuide : ArrayList<ApiGuideItem>() {
    override fun remove(element: ApiGuideItem): Boolean {
        return super.remove(element)
    }

    override fun indexOf(element: ApiGuideItem):Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: ApiGuideItem) :Int{
        return super.lastIndexOf(element)
    }


    override fun contains(element: ApiGuideItem): Boolean {
        return super.contains(element)
    }

}
