/*
 * Full-invoice query request: the request_path from AllEleBaseRequestDTO plus one
 * AllEleSearchOptDTO holding filters and paging.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电发票全票面查询请求
 */
public class AllEleQueryFullInvoicesDTO extends AllEleBaseRequestDTO {

    private AllEleSearchOptDTO searchOpt;

    public AllEleSearchOptDTO getSearchOpt() {
        return searchOpt;
    }

    public void setSearchOpt(AllEleSearchOptDTO searchOpt) {
        this.searchOpt = searchOpt;
    }

}
