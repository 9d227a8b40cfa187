// Stand-in for the class the data-binding compiler generates (no compiler here): the app's mapper, found by name.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.melrizo.player");
    }
}
